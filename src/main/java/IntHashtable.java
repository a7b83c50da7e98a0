public class IntHashtable {

	private ListNode[] buckets;
		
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
