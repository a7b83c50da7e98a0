/**
 * A singly linked node holding an integer key and a value.
 */
class ListNode
{
    int index;
    Object value;
    ListNode next;
}
