/*
 * Turns the SAX events of one connection into a tree of Node objects and passes each completed
 * record element to Data.addRecord while parsing goes on. Open elements sit on a stack. A closing
 * element takes the text gathered since the previous close and is attached to its parent, and the
 * buffer is reset.
 */
package de.obvetec.jlogviewer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {

	/**
	 * Shared text buffer: an element gets only the text after the last element closed, so a parent
	 * with children keeps just its trailing text.
	 */
	private StringBuilder content = new StringBuilder();
	private Data data;
	private Stack<Node> stack = new Stack<Node>();

	public XMLHandler(Data data) {
		this.data = data;
	}

	@Override
	public void characters(char[] c, int start, int length) {
		content.append(c, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		Node n = new Node();
		n.name = qName;
		stack.push(n);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		Node n = stack.pop();
		n.content = content.toString();
		content.setLength(0);
		// Records also stay attached to their enclosing element, so the root holds every record of
		// the connection until parsing ends.
		if(! stack.isEmpty()) stack.peek().children.add(n);
		if("record".equals(qName)) data.addRecord(n);
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException {
		// The log DTD is served from the class's own resources so validation needs no network;
		// every other external entity resolves to empty input.
		if(systemId.endsWith("/logger.dtd")) {
			InputSource result = new InputSource(getClass().getResourceAsStream("logger.dtd"));
			result.setSystemId(systemId);
			return result;
		}
		// other external entities are not loaded
		return new InputSource(new StringReader(""));
	}

	private static class Itr implements Iterator<Node>
	{
		private int index;
		private String lookfor;
		private List<Node> list;
		
		public Itr(List<Node> list, String lookfor) {
			this.lookfor = lookfor;
			this.index = 0;
			this.list = list;
		}
		
		public boolean hasNext() {
			while(index < list.size() && ! lookfor.equals(list.get(index).name)) index++;
			return index < list.size();
		}
		
		public Node next() {
			if(!hasNext()) throw new NoSuchElementException();
			return list.get(index++);
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}		
	}
	
	public static class Node
	{
		private String name;
		private List<Node> children = new ArrayList<Node>();
		private String content;
		
		public String getChildContent(String name) {
			Node result = getFirstChild(name);
			return result == null ? null : result.content;
		}

		public Node getFirstChild(String name) {
			for (Node child : children) if(name.equals(child.name)) return child;
			return null;
		}

		public Iterable<Node> getChildren(final String lookfor) {
			return new Iterable<Node>() {
				public Iterator<Node> iterator() {
					return new Itr(children, lookfor);
				}
			};
		}
	}
}
