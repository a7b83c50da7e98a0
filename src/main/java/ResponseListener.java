/**
 * Stores the transaction's response code on the owning request before calling its onComplete with
 * that code and the response body.
 */
class ResponseListener implements TransactionListener {
	final NetworkRequest owner;
	
	ResponseListener(NetworkRequest owner) {
		this.owner = owner;
	}
	
	public void onTransaction(HttpTransaction http) {			
		owner.responseCode = http.getResponseCode();
		owner.onComplete(http.getResponseCode(), http.getBody());
	}
}
