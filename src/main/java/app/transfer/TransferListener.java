package app.transfer;

public interface TransferListener {
	/**
	 * Progress the other device reports through PUT /transfer: percent done (-1 when not
	 * reported), seconds remaining (-1 when not reported) and whether the transfer has finished.
	 */
	public void onTransferUpdate(int progress, long remainingTime, boolean done);
}
