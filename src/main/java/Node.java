// Linked list node holding a collision tile
public final class Node {
	/**
	 * Tile stored in this node.
	 */
	CollisionTile value;

	/**
	 * Following node, or null at the end.
	 */
	Node next;

	public Node(CollisionTile aValue, Node aNext) {
		next = aNext;
		value = aValue;
	}
}
