public class IntHashtable {

	// an empty table until nodes are linked in: a lookup finds nothing
	private ListNode[] buckets = new ListNode[11];
		
	public Object get(int index) {
		ListNode[] t = buckets;
		int tab = (index & 0x7FFFFFFF) % t.length;
		ListNode e = t[tab];
		do {
			if (e == null) break;
			if (e.index == index) return e.value;
			e = e.next;
		} while (true);
		return null;		
	}
	
}
