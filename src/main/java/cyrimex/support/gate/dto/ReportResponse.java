/*
 * Result passed to report callbacks; upgrade may be null.
 */
package cyrimex.support.gate.dto;

public class ReportResponse {
	
	/**
	 * 新版本信息（如果有的话）
	 */
	public UpgradeConfig upgrade;

}
