/**
 * Single-method callback that receives an HttpTransaction; with one abstract method, a lambda can
 * implement it.
 */
public interface TransactionListener {
	void onTransaction(HttpTransaction transaction);
}
