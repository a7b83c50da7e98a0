/**
 * Converts string data to and from bytes with the platform default charset for numbered slots
 * stored through the given GameCanvas, and load returns the literal text "NULL" when no bytes come
 * back.
 */
public class RecordStoreWrapper {
	GameCanvas store;
	
	public RecordStoreWrapper(GameCanvas store) {
		this.store = store;
	}
	
	public boolean save(int slot, String data) {
		return store.saveRecord(slot, data.getBytes());
	}
	
	public String load(int slot) {
		byte[] bytes = store.loadRecord(slot);
		return bytes != null ? new String(bytes) : "NULL";
	}
	
	public boolean hasRecord(int slot) {
		return store.hasRecord(slot);
	}
	
	public boolean delete(int slot) {
		return store.deleteRecord(slot);
	}
}
