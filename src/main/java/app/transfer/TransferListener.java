package app.transfer;

public interface TransferListener {
	/**
	 * count is the number of items for dataType.
	 */
	public void onTransferUpdate(int dataType, long count, boolean isBackup);
}
