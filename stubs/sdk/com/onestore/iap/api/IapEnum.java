// Stand-in for the ONE store IAP SDK (com.onestore.iap.api): not served; billing. Product types.
package com.onestore.iap.api;

public class IapEnum {
	public enum ProductType {
		IN_APP("inapp"), AUTO("auto"), ALL("all");

		private final String type;

		ProductType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}
}
