// Stand-in for the Huawei HMS IAP SDK (com.huawei.hms.iap.entity): not served; billing.
package com.huawei.hms.iap.entity;

public class IsSandboxActivatedResult {
	private final boolean sandboxUser, sandboxApk;
	private final String errMsg;

	public IsSandboxActivatedResult(boolean sandboxUser, boolean sandboxApk, String errMsg) {
		this.sandboxUser = sandboxUser;
		this.sandboxApk = sandboxApk;
		this.errMsg = errMsg;
	}

	public boolean getIsSandboxUser() { return sandboxUser; }
	public boolean getIsSandboxApk() { return sandboxApk; }
	public String getErrMsg() { return errMsg; }
}
