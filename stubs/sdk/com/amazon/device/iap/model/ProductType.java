// Stand-in for Amazon Appstore IAP: the Appstore app's purchasing service can't run here.
package com.amazon.device.iap.model;

public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
