/*
 * Pairs one inter-process command with a callback for after that command ends.
 * convertByInterProcessCmdFtResults wraps each command of a list into such a pair, keeping list
 * order and giving every pair the same callback instance.
 */
package com.fm.spproc.core;

import com.fm.core.InterProcessCmdFtResults;
import com.fm.libcore4all.core.RunnableAsSafeFtParam;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.utils.CollectionUtilsFm;

import java.util.ArrayList;
import java.util.List;

public class InterProcessCmdFtResultsFtEndAction {
	
	private InterProcessCmdFtResults oneCmd = null;
	private RunnableAsSafeFtParam<InterProcessCmdFtResults> afterEndAction = null;

	public InterProcessCmdFtResults getOneCmd() {
		return oneCmd;
	}
	public void setOneCmd(InterProcessCmdFtResults oneCmd) {
		this.oneCmd = oneCmd;
	}
	public RunnableAsSafeFtParam<InterProcessCmdFtResults> getAfterEndAction() {
		return afterEndAction;
	}
	public void setAfterEndAction(RunnableAsSafeFtParam<InterProcessCmdFtResults> afterEndAction) {
		this.afterEndAction = afterEndAction;
	}

	public static List<InterProcessCmdFtResultsFtEndAction> convertByInterProcessCmdFtResults(
			List<InterProcessCmdFtResults> cmds, RunnableAsSafeFtParam<InterProcessCmdFtResults> afterEndAction) throws Throwable {
		// The ThreadType check runs before any work, and anything it throws goes straight to the
		// caller because nothing here catches it.
		ThreadType.checkNoVisualThread();
		List<InterProcessCmdFtResultsFtEndAction> result = new ArrayList<>();
		// When CollectionUtilsFm.isEmpty reports no commands, the result is an empty list, never
		// null, so callers can iterate it directly.
		if(!CollectionUtilsFm.isEmpty(cmds)) {
			for(InterProcessCmdFtResults oneCmd : cmds) {
				InterProcessCmdFtResultsFtEndAction oneCmdExt = new InterProcessCmdFtResultsFtEndAction();
				oneCmdExt.setOneCmd(oneCmd);
				oneCmdExt.setAfterEndAction(afterEndAction);
				result.add(oneCmdExt);
			}
		}
		return result;
	}
}
