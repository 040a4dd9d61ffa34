/*
 * Stops deletion of inspection schemes that any am_inspectbill record still references. All
 * selected scheme ids are checked with one query, and the referenced ids are gathered into a set.
 * Each entity whose id is in that set gets a message naming the scheme.
 */
package kd.tmc.am.business.validate.inspect;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 校验删除
 */
public class InspectSchemeDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("id");
        sic.add("name");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Ids from every entity go into a single in-filter, so the check costs one query whatever
        // the batch size.
        List<Long> pkIds = Arrays.stream(dataEntity).map(s -> s.getDataEntity().getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("inspectscheme", "in", pkIds);
        DynamicObjectCollection inspectScheme = QueryServiceHelper.query("am_inspectbill", "inspectscheme", filter.toArray());
        // When no bill references any selected scheme, nothing is flagged and the loop is skipped.
        if (EmptyUtil.isNoEmpty(inspectScheme)) {
            // Several bills referencing the same scheme collapse into one id in the set.
            Set<Long> inspectSchemeIds = inspectScheme.stream().map(s -> s.getLong("inspectscheme")).collect(Collectors.toSet());

            for (ExtendedDataEntity data : dataEntity) {
                DynamicObject info = data.getDataEntity();
                Long pkId = info.getLong("id");
                if (inspectSchemeIds.contains(pkId)) {
                    this.addMessage(data, ResManager.loadKDString("巡检方案“%s”已存在关联的账户巡检处理单，不允许删除，请通过“禁用”处理。", "AM-E-747746", "tmc-am-business", info.getString("name")));
                }
            }
        }
    }
}
