/*
 * One row of the queue table; the tests join itemId to attendance._id with type 1 for check-ins
 * kept for later.
 */
package com.pelnobex.campusm.object.queue;

public class QueueItem {

	public final int type;
	public final int itemId;
	public final long timestamp;

	public QueueItem(int type, int itemId, long timestamp) {
		this.type = type;
		this.itemId = itemId;
		this.timestamp = timestamp;
	}
}
