/*
 * Turns the order pool query fields on the view's model into one QFilter. A filter that always
 * matches, "1 = 1", is the seed, and each query field ANDs its own clause onto it. Multi-select
 * base data fields become "in" clauses over the selected ids, bill numbers become "like" clauses,
 * and prearranged status is read as a comma-separated list. Fields left empty or blank add no
 * clause, so with nothing entered every row matches.
 */
package kd.mmc.mds.common.orderpool.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class OrderPoolFilterUtil {
	private static final String ID="id";
    /**
     * Each row of a multi-select base data collection holds the referenced object under this
     * property, and its "id" is the value that is matched.
     */
    private static final String BASEDATAID="fbasedataid";
	
	public static QFilter getFilters(IFormView view) {
		// The always-true seed lets each field AND its clause on without special handling for the
		// first clause, and it stands alone when no field is set.
		QFilter filter = new QFilter("1", "=", 1);
		addFilters(filter, view);
		return filter;
	}
	
    /**
     * Each method mutates the same filter in place; because every clause is ANDed, their order
     * does not change which rows match.
     */
    private static void addFilters(QFilter filter,IFormView view){
        addMaterialFilter(filter,view);
        addSalOrgFilter(filter,view);
        addProOrgFilter(filter,view);
        addSalBillnoFilter(filter, view);
        addMftBillnoFilter(filter, view);
        addBillTypeFilter(filter, view);
        addPrearrangedStatusFilter(filter,view);
        addOperatorFilter(filter, view);
    }
    
    /**
     * A blank manufacturing bill number is skipped, so whitespace alone does not narrow the
     * search.
     */
    private static void addMftBillnoFilter(QFilter filter, IFormView view) {
    	if (view.getModel().getValue("q_mftbillno") != null) {
    		String mftBillno = (String) view.getModel().getValue("q_mftbillno");
    		if (!StringUtils.isBlank(mftBillno)) {
    			filter.and(QFilter.like("entrymftbillno", mftBillno));
            }
    	}
    	
    }
    
    /**
     * Matches the sales bill number with "like" on salbillno, skipping null or blank input the
     * same way.
     */
    private static void addSalBillnoFilter(QFilter filter, IFormView view) {
    	if (view.getModel().getValue("q_salbillno") != null) {
    		String salBillno = (String) view.getModel().getValue("q_salbillno");
    		if (!StringUtils.isBlank(salBillno)) {
    			filter.and(QFilter.like("salbillno", salBillno));
            }
    	}
    	
    }

    /**
     * Collects the selected production org ids into a set, so duplicates collapse; an empty
     * selection adds no clause instead of an "in" over nothing.
     */
    private static void addProOrgFilter(QFilter filter,IFormView view){
        if (view.getModel().getValue("q_proorg") != null) {
            DynamicObjectCollection proOrgs=(DynamicObjectCollection) view.getModel().getValue("q_proorg");
            Set<Long> proOrgSet=new HashSet<>(proOrgs.size());
            for (DynamicObject proOrg:proOrgs){
                DynamicObject basedataObj=proOrg.getDynamicObject(BASEDATAID);
                proOrgSet.add(basedataObj.getLong(ID));
            }
            if (!proOrgSet.isEmpty()){
                filter.and(new QFilter("proorg","in",proOrgSet));
            }
        }
    }

    /**
     * Same pattern as the org filters, keyed on "material": picking materials with ids 10 and 12
     * adds material in (10, 12).
     */
    private static void addMaterialFilter(QFilter filter,IFormView view){
        if (view.getModel().getValue("q_material") != null) {
            DynamicObjectCollection materials=(DynamicObjectCollection) view.getModel().getValue("q_material");
            Set<Long> materialSet=new HashSet<>(materials.size());
            for (DynamicObject material:materials){
                DynamicObject basedataObj=material.getDynamicObject(BASEDATAID);
                materialSet.add(basedataObj.getLong(ID));
            }
            if (!materialSet.isEmpty()){
                filter.and(new QFilter("material","in",materialSet));
            }
        }
    }

    /**
     * Restricts rows to the selected sales orgs by id.
     */
    private static void addSalOrgFilter(QFilter filter,IFormView view){
        if (view.getModel().getValue("q_salorg") != null) {
            DynamicObjectCollection salOrgs = (DynamicObjectCollection)view.getModel().getValue("q_salorg");
            Set<Long> salOrgSet=new HashSet<>(salOrgs.size());
            for (DynamicObject salOrg:salOrgs){
                DynamicObject basedataObj=salOrg.getDynamicObject(BASEDATAID);
                salOrgSet.add(basedataObj.getLong(ID));
            }
            if (!salOrgSet.isEmpty()){
                filter.and(new QFilter("salorg","in",salOrgSet));
            }
        }
    }
    
    /**
     * Restricts rows to the selected operators by id, with an empty collection adding nothing.
     */
    private static void addOperatorFilter(QFilter filter, IFormView view) {
    	if (view.getModel().getValue("q_operator") != null) {
            DynamicObjectCollection operators = (DynamicObjectCollection)view.getModel().getValue("q_operator");
            Set<Long> operatorSet=new HashSet<>(operators.size());
            for (DynamicObject operator:operators){
                DynamicObject basedataObj=operator.getDynamicObject(BASEDATAID);
                operatorSet.add(basedataObj.getLong(ID));
            }
            if (!operatorSet.isEmpty()){
                filter.and(new QFilter("operator", "in", operatorSet));
            }
        }
    }
    
    /**
     * A single-select field, so one DynamicObject is read and its id becomes a one-value "in"
     * clause.
     */
    private static void addBillTypeFilter(QFilter filter, IFormView view) {
    	if (view.getModel().getValue("q_billtype") != null) {
    		DynamicObject billType = (DynamicObject)	view.getModel().getValue("q_billtype");
    		filter.and(new QFilter("billtype", "in", billType.getLong(ID)));
    	}
    }
    
    /**
     * Splits the stored string on commas and drops blank parts: "A,,B" yields {"A", "B"}, while
     * "," yields an empty set and no clause.
     */
    private static void addPrearrangedStatusFilter(QFilter filter,IFormView view){
        if (view.getModel().getValue("q_prearrangedstatus") != null) {
           String prearrangedStatusStr=(String) view.getModel().getValue("q_prearrangedstatus"); 
           Set<String> set=new HashSet<>(4);
           String[] prearrangedStatuss=prearrangedStatusStr.split(",");
           for (String prearrangedStatus:prearrangedStatuss){
               if (!StringUtils.isBlank(prearrangedStatus)){
                   set.add(prearrangedStatus);
               }
           }
           if (!set.isEmpty()){
               filter.and(new QFilter("prearrangedstatus","in",set));
           }
        }
    }
}
