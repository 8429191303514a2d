// Stand-in for Amazon Appstore IAP: the Appstore app's purchasing service can't run here.
package com.amazon.device.iap.model;

public final class CoinsReward {
	private final int amount;

	public CoinsReward(int amount) { this.amount = amount; }
	public int getAmount() { return amount; }
}
