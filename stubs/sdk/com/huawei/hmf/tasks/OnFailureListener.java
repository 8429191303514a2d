// Stand-in for the Huawei HMS IAP SDK (com.huawei.hmf.tasks): not served; billing.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
	void onFailure(Exception e);
}
