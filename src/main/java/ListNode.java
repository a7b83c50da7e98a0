/**
 * A singly linked node holding an integer key and a value.
 */
class ListNode
{
    int key;
    Object value;
    /**
     * Stays null until a caller links another node.
     */
    ListNode next;
}
