/*
 * Builds and prints the tree for a parsed SQL92 selector expression. Each node has an operator or
 * operand type code, a type class, an optional string value and a list of children. Operator nodes
 * are built with one to three child nodes, leaves carry only a value, and a list node adopts a
 * ready-made list as its children. Children are read by 1-based position, and dumpNode walks the
 * tree recursively to print it indented. The type codes double as indexes into nodeTypeNames, so
 * the codes and that table must stay in step.
 */
package com.talrero.jms.selector.sql92;

import java.io.PrintStream;
import java.util.ArrayList;

public class Node {

	/**
	 * One of the operator or operand codes declared below; getNodeTypeName also uses it as an
	 * array index.
	 */
	private int nodeType;

	/**
	 * One of the CLASS_ constants; setTypeClass lets it be changed after construction.
	 */
	private int typeClass;

	/**
	 * Token text for leaf nodes; stays null on nodes built from children.
	 */
	private String value;

	/**
	 * Holds the Nodes added by addChild, or whatever list the ArrayList constructor was given,
	 * which dumpNode also allows to hold Strings; stays null for leaves.
	 */
	private ArrayList children;

	public Node() {
	}

	public Node(int nodeType, int typeClass, Node child) {
		this.nodeType = nodeType;
		this.typeClass = typeClass;
		addChild(child);
	}

	public Node(int nodeType, int typeClass, Node child1, Node child2) {
		this.nodeType = nodeType;
		this.typeClass = typeClass;
		addChild(child1);
		addChild(child2);
	}

	public Node(int nodeType, int typeClass, Node child1, Node child2, Node child3) {
		this.nodeType = nodeType;
		this.typeClass = typeClass;
		addChild(child1);
		addChild(child2);
		addChild(child3);
	}

	/**
	 * Leaf constructor: children stays null and value carries the token.
	 */
	public Node(int nodeType, int typeClass, String value) {
		this.nodeType = nodeType;
		this.typeClass = typeClass;
		this.value = value;
	}

	/**
	 * The caller's list becomes the children list as is, with no copy, so later changes to that
	 * list show up here; this suits STRING_LIST nodes.
	 */
	public Node(int nodeType, int typeClass, ArrayList strings) {
		this.nodeType = nodeType;
		this.typeClass = typeClass;
		children = strings;
	}

	public int getNodeType() {
		return nodeType;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Positions are 1-based: getChild(1) reads element 0, and a position past the end returns null
	 * instead of throwing.
	 */
	public Node getChild(int childNo) {
		int index = childNo - 1;
		if (index >= children.size()) {
			return null;
		}
		return (Node) children.get(index);
	}

	public ArrayList getChildren() {
		return children;
	}

	/**
	 * Creates the list on first use with capacity 3, the most children any constructor adds.
	 */
	private void addChild(Node child) {
		if (children == null) {
			children = new ArrayList(3);
		}

		children.add(child);
	}

	//--------------------------------------------------------------

	public static final int MULTIPLY	= 1;

	public static final int DIVIDE		= 2;

	public static final int ADD			= 3;

	public static final int SUBTRACT	= 4;

	public static final int GT			= 5;	// greater than

	public static final int GE			= 6;	// greater than or equal

	public static final int LT			= 7;	// less than

	public static final int LE			= 8;	// less than or equal

	public static final int EQUAL		= 9;

	public static final int NOT_EQUAL	= 10;

	public static final int AND			= 11;

	public static final int OR			= 12;

	public static final int NOT			= 13;

	public static final int BETWEEN		= 14;

	public static final int NOT_BETWEEN	= 15;

	public static final int LIKE			= 16;

	public static final int NOT_LIKE		= 17;

	public static final int IN				= 18;

	public static final int NOT_IN		= 19;

	public static final int NEGATIVE		= 20;	// unary '-'

	public static final int IS_NULL		= 21;

	public static final int IS_NOT_NULL	= 22;

    public static final int LIKE_WITH_ESCAPE = 23;

	/**
	 * Operand and leaf codes continue the numbering after the operator codes.
	 */
	public static final int STRING_LIST			= 24;	// list of strings in 'in'
	public static final int IDENTIFIER			= 25;
	public static final int FLOATING_POINT		= 26;
	public static final int INTEGER				= 27;
	public static final int STRING				= 28;
	public static final int PARENTHESIS			= 29;
	public static final int BOOLEAN				= 30;

	/**
	 * Indexed directly by node type, so the entries must follow the code order; entry 0 fills the
	 * unused code 0, and for example GT (5) maps to "GT".
	 */
	private static final String[] nodeTypeNames = {
		"",
		"MULTIPLY",
		"DIVIDE",
		"ADD",
		"SUBTRACT",
		"GT",
		"GE",
		"LT",
		"LE",
		"EQUAL",
		"NOT_EQUAL",
		"AND",
		"OR",
		"NOT",
		"BETWEEN",
		"NOT_BETWEEN",
		"LIKE",
		"NOT_LIKE",
		"IN",
		"NOT_IN",
		"NEGATIVE",
		"IS_NULL",
		"IS_NOT_NULL",
		"LIKE_WITH_ESCAPE",
		"STRING_LIST",
		"IDENTIFIER",
		"FLOATING_POINT",
		"INTEGER",
		"STRING",
		"PARENTHESIS",
		"BOOLEAN"
	};

	//--------------------------------------------------------------

    public static final int CLASS_UNDEFINED             = 0;
    /**
     * CLASS_UNDEFINED (0) is also what the no-argument constructor leaves in typeClass.
     */
    public static final int CLASS_BOOLEAN               = 1;
    public static final int CLASS_NUMERIC               = 2;
    public static final int CLASS_IDENTIFIER            = 3;
    public static final int CLASS_STRING                = 4;

	//--------------------------------------------------------------

	public String getNodeTypeName() {
		// A node that has no type set has code 0 and gets the empty placeholder name.
		return nodeTypeNames[nodeType];
	}

	public int getTypeClass() {
		return typeClass;
	}

	//--------------------------------------------------------------

    public void setTypeClass(int typeClass) {
        this.typeClass = typeClass;
    }

	//--------------------------------------------------------------

	private void indent(PrintStream out, int indentLevel) {
		// Each level adds four spaces.
		for (int i = 0; i < indentLevel; i++) {
			out.print("    ");
		}
	}

	//--------------------------------------------------------------

	private void dumpNode(PrintStream out, int indentLevel) {
		// Prints the type name, then the value at the same depth, then every child.
		indent(out, indentLevel);
		out.println(getNodeTypeName());

		if (value != null) {
			indent(out, indentLevel);
			out.println("Value: " + value.toString());
		}

		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				Object child = children.get(i);
				// Node children get a 1-based "Child[n]:" label and print one level deeper; String
				// children print one level in without a label; any other object is skipped.
				if (child instanceof Node) {
					indent(out, indentLevel);
					out.println("Child[" + (i + 1) + "]:");

					((Node) child).dumpNode(out, indentLevel + 1);
				}
				else if (child instanceof String) {
					indent(out, indentLevel + 1);
					out.println((String) child);
				}
			}
		}
	}

	//--------------------------------------------------------------

	public void dumpNode(PrintStream out) {
		// Public entry point that starts at depth 0 and puts separator lines above and below the
		// tree.
		out.println("---------------------");
		dumpNode(out, 0);
		out.println("---------------------");
	}

}  // end Node
