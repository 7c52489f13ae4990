package com.brivavex.tools.monitor;

/**
 * A MonitorService that is told when a manual-check period is set on its MonitorThread.
 */
public interface CheckFlagSettingNotify {

	public void notify(MonitorThread.CheckFlag cf);
}
