package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 按配额分配：把每张订单的未匹配数量按配额比例分到配额的各组织。
 */
public class DPSSiteQuotaDealHandlerV2 extends AbstractDPSSiteCalcHandler {

	private final DPSSiteCalcTaskV2.Context context;

	public DPSSiteQuotaDealHandlerV2(DPSSiteCalcTaskV2.Context context) {
		this.context = context;
	}

	/**
	 * Each org of the quota in force at the order time gets its share of the outstanding quantity.
	 * When the shares cover it all, the first org becomes the order's own site and the others
	 * child orders in cargo; otherwise every share is a child order and the order keeps the
	 * remainder for the dummy site. A child holds only its site and detail; the result takes the
	 * rest from its order.
	 */
	@Override
	protected void handlerRequest(DPSSiteMaterialBO bo) {
		bo.getLogger().createStepLog(false, ResManager.loadKDString("正在按配额分配", "DPSSiteQuotaDealHandlerV2_0", "mmc-mds-common", new Object[0]), "", "");
		DPSSiteCalcTaskQuotaV2 quota = context.getQuota();
		if (quota == null) {
			return;
		}
		for (DPSSiteSaleOrderBO saleorder : bo.getSaleorders()) {
			BigDecimal unyetqty = saleorder.getUnyetqty();
			if (unyetqty.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			Map<Long, BigDecimal> ratios = quota.getOrgRatios(saleorder.getOrdertime());
			List<Long> orgs = new ArrayList<>();
			List<BigDecimal> shares = new ArrayList<>();
			BigDecimal rest = unyetqty;
			BigDecimal sumratio = BigDecimal.ZERO;
			for (Map.Entry<Long, BigDecimal> ratio : ratios.entrySet()) {
				if (rest.compareTo(BigDecimal.ZERO) == 0) {
					break;
				}
				sumratio = sumratio.add(ratio.getValue());
				// Once the ratios reach 100% the org takes all that is left, so rounding loses nothing.
				BigDecimal share = sumratio.compareTo(BigDecimal.ONE) >= 0 ? rest
						: unyetqty.multiply(ratio.getValue()).setScale(10, RoundingMode.HALF_UP).min(rest);
				if (share.compareTo(BigDecimal.ZERO) > 0) {
					orgs.add(ratio.getKey());
					shares.add(share);
					rest = rest.subtract(share);
				}
			}
			for (int i = 0; i < orgs.size(); i++) {
				DPSSiteSaleOrderBO target = saleorder;
				if (i > 0 || rest.compareTo(BigDecimal.ZERO) > 0) {
					target = new DPSSiteSaleOrderBO();
					saleorder.getCargo().add(target);
				}
				target.setDpssiteid(orgs.get(i));
				target.getDetials().add(createDetailData(saleorder.getOrdertime(), shares.get(i)));
			}
			saleorder.setUnyetqty(rest);
		}
	}

	private DPSSiteSaleOrderDetailBO createDetailData(Long supplytime, BigDecimal matchqty) {
		DPSSiteSaleOrderDetailBO detail = new DPSSiteSaleOrderDetailBO();
		detail.setSupplytype(DPSSiteSupplyTypeEnum.CO_SR);
		detail.setSupplytime(supplytime);
		detail.setMatchqty(matchqty);
		return detail;
	}
}
