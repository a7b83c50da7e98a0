public class RecordStoreWrapper {
	GameCanvas canvas;
	
	public RecordStoreWrapper(GameCanvas canvas) {
		this.canvas = canvas;
	}
	
	public boolean save(int slot, String data) {
		return canvas.saveRecord(slot, data.getBytes());
	}
	
	public String load(int slot) {
		byte[] bytes = canvas.loadRecord(slot);
		return bytes != null ? new String(bytes) : "NULL";
	}
	
	public boolean hasRecord(int slot) {
		return canvas.hasRecord(slot);
	}
	
	public boolean delete(int slot) {
		return canvas.deleteRecord(slot);
	}
}
