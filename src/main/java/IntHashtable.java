public class IntHashtable {

	// an empty table until nodes are linked in: a lookup finds nothing
	private ListNode[] buckets = new ListNode[11];
		
	public Object get(int key) {
		ListNode[] t = buckets;
		// Clearing the sign bit keeps the index non-negative: key -1 lands in bucket 1 (0x7FFFFFFF
		// % 11).
		int bucket = (key & 0x7FFFFFFF) % t.length;
		ListNode e = t[bucket];
		do {
			if (e == null) break;
			if (e.key == key) return e.value;
			e = e.next;
		} while (true);
		return null;		
	}
	
}
