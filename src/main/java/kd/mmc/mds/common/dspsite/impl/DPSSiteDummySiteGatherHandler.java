/*
 * Gives every sale order still owing a quantity to the material's dummy site: the order's site
 * becomes dummysiteid and one DUMMYSITE detail covering the whole remainder is added, with the
 * order time as supply time, then nothing is left owed. Orders already fully matched are
 * untouched.
 */
package kd.mmc.mds.common.dspsite.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mds.common.dspsite.AbstractDPSSiteCalcHandler;
import kd.mmc.mds.common.dspsite.DPSSiteMaterialBO;
import kd.mmc.mds.common.dspsite.DPSSiteSaleOrderBO;
import kd.mmc.mds.common.dspsite.DPSSiteSaleOrderDetailBO;
import kd.mmc.mds.common.dspsite.DPSSiteSupplyTypeEnum;

/**
 * 缺配额责任组织
 *
 */
public class DPSSiteDummySiteGatherHandler extends AbstractDPSSiteCalcHandler {

	@Override
	protected void handlerRequest(DPSSiteMaterialBO bo) {
		bo.getLogger().createStepLog(false, ResManager.loadKDString("正在对比缺配额组织数据", "DPSSiteDummySiteGatherHandler_0", "mmc-mds-common", new Object[0]), "", "");
		Long dummysiteid = bo.getDummysiteid();
		List<DPSSiteSaleOrderBO> boList = bo.getSaleorders();
		for(int n=0; n < boList.size();n++) {
			DPSSiteSaleOrderBO saleorder = boList.get(n);
			BigDecimal unyetqty = saleorder.getUnyetqty();
			if(unyetqty.compareTo(BigDecimal.ZERO)>0) {
				// Any site set earlier by a partial match is overwritten, so the order ends on the
				// dummy site.
				saleorder.setDpssiteid(dummysiteid);
				saleorder.getDetials().add(createDetailData("DUMMYSITE", saleorder.getOrdertime(), saleorder.getUnyetqty()));
				saleorder.setUnyetqty(BigDecimal.ZERO);
			}
		}
	}
	/**
	 * 创建销售订单详情
	 * @param supplytype
	 * @param supplytime
	 * @param matchqty
	 * @return
	 */
	private DPSSiteSaleOrderDetailBO createDetailData(String supplytype,Long supplytime, BigDecimal matchqty) {
		// Maps the type string to its enum; unknown strings leave the type unset, and no bill
		// number or sequence is set here.
		DPSSiteSaleOrderDetailBO bo = new DPSSiteSaleOrderDetailBO();
        if("IMV".equals(supplytype)) {
        	bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_WAREHOUSE);
        }else if("WIP".equals(supplytype)) {
        	bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_WIP);
        }else if("DPS".equals(supplytype)){
        	bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_DPS);
        }else if("CARGO".equals(supplytype)) {
        	bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_CARGO);
        }else if("SR".equals(supplytype)) {
        	bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_SR);
        }else if("DUMMYSITE".equals(supplytype)) {
        	bo.setSupplytype(DPSSiteSupplyTypeEnum.CO_DUMMYSITE);
        }
		bo.setSupplytime(supplytime);
		bo.setMatchqty(matchqty);
		return bo;
	}
}
