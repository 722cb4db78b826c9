package kd.mmc.mds.common.dspsite;

/**
 * 供应组织分配处理链的一个环节：先处理本环节，再交给下一个环节。
 */
public abstract class AbstractDPSSiteCalcHandler {

	private AbstractDPSSiteCalcHandler nextHandler;

	public void setNextHandler(AbstractDPSSiteCalcHandler nextHandler) {
		this.nextHandler = nextHandler;
	}

	/**
	 * Runs this step on the BO, then the rest of the chain.
	 */
	public void handlerNext(DPSSiteMaterialBO bo) {
		handlerRequest(bo);
		if (nextHandler != null) {
			nextHandler.handlerNext(bo);
		}
	}

	protected abstract void handlerRequest(DPSSiteMaterialBO bo);
}
