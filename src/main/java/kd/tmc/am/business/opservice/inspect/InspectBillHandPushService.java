/*
 * Pushes close and change requests by hand for the entry rows a user selected on an inspect bill.
 * The selected row indexes arrive as a JSON operation variable. Matching rows are grouped by
 * opinion, and each close or change group goes to the extension hook. If the hook does not handle
 * a group, its old error reasons are cleared and its rows are pushed one by one. Failures are
 * written to the rows and also kept as OperateErrorInfo items, which onReturnOperation adds to the
 * operation result. All bills are saved with one update at the end.
 */
package kd.tmc.am.business.opservice.inspect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.enums.InspectOpinionEnum;
import kd.tmc.am.common.helper.InspectBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class InspectBillHandPushService extends AbstractTmcBizOppService {

    /**
     * This list is filled during process and read in onReturnOperation. It belongs to one service
     * instance and is never cleared here.
     */
    protected List<OperateErrorInfo> errorInfoList = new ArrayList<>(16);

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        //稽核单子单据体
        sic.add("entry");
        sic.add("entry.seq");//序号
        sic.add("entry.applyid");//关联申请单id
        sic.add("entry.opinion");//稽核意见
        sic.add("entry.keepdate");//下次稽核日期
        sic.add("entry.account");//银行账户
        sic.add("entry.errorreason");//下推失败原因
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        //单据循环处理（单据校验已经通过）
        for (DynamicObject data : dataEntities) {
            Map<String, String> variable = getOperationVariable();
            // The same variable is read for every bill, so one selection applies to all bills in
            // the batch.
            String selectRows = variable.get("selectRows");
            // The variable is parsed as a list of lists, and only the first inner list is used
            // below, holding zero-based row indexes. For example, [[0,2]] selects the rows with
            // seq 1 and 3, because seq is one-based and the filter subtracts one.
            List<List<Integer>> selectRowList = SerializationUtils.fromJsonString(selectRows, List.class);
            //获取稽核单子单据体
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entry");
            // 过滤选中行
            List<DynamicObject> filterList = entrys.stream().filter(row -> selectRowList.get(0).contains(row.getInt("seq") - 1)).collect(Collectors.toList());
            //根据稽核意见分组
            Map<String, List<DynamicObject>> groupMap = filterList.stream().collect(Collectors.groupingBy(row -> row.getString("opinion")));
            //循环处理不同稽核意见
            for (Map.Entry<String, List<DynamicObject>> inspects : groupMap.entrySet()) {
                //稽核意见
                String opinion = inspects.getKey();
                List<DynamicObject> entryList = inspects.getValue();
                //选择注销、变更
                if (InspectOpinionEnum.CLOSE.getValue().equals(opinion) || InspectOpinionEnum.CHANGE.getValue().equals(opinion)) {
                    //执行扩展下推
                    boolean executeExtPush = InspectBillHelper.executeExtPush("handpush", data, entryList);
                    // If the hook handled the group, its error reasons stay as they were and no
                    // standard push happens.
                    if (executeExtPush)
                        continue;
                    //清空错误原因
                    entryList.forEach(row -> row.set("errorreason", null));
                    //下推申请单
                    doPushAndSaveDestBill(data.getPkValue(), opinion, entryList);
                }
            }
        }
        // This update stores both the cleared and the new error reasons on the entry rows.
        SaveServiceHelper.update(dataEntities);
    }

    /**
     * 批量推单
     */
    private void doPushAndSaveDestBill(Object pkId, String opinion, List<DynamicObject> entryList) {
        entryList.forEach(row -> {
            //稽核单分录id
            Object entryId = row.get("id");
            long accountId = row.getDynamicObject("account").getLong("id");
            //下推单据
            Map<Object, String> errorMap = InspectBillHelper.executePush(pkId, entryId, opinion, accountId);
            if (!errorMap.isEmpty() && errorMap.containsKey(entryId)) {
                //下推或保存失败，回写错误原因（长度最大255）
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, pkId, "am_inspectbill");
                String errorMsg = errorMap.get(entryId).replaceAll("\r\n", "");
                // CRLF pairs are already removed. A message longer than 255 characters keeps its
                // first 250 plus three dots, so a 300-character message becomes 253.
                String finErrorMsg = errorMsg.length() > 255 ? errorMsg.substring(0, 250) + "..." : errorMsg;
                row.set("errorreason", finErrorMsg);
                // The localized template receives the row's seq and the shortened reason, so the
                // user sees which row failed.
                operateErrorInfo.setMessage(ResManager.loadKDString("第%1$s行，手工下推失败原因：%2$s", "InspectBillHandPushService_0", "tmc-am-business", new Object[]{row.get("seq"), finErrorMsg}));
                errorInfoList.add(operateErrorInfo);
            }
        });
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        // Errors are added after the base class has handled the result. Each failed row becomes
        // its own entry tied to the bill's primary key.
        super.onReturnOperation(e);
        for (OperateErrorInfo operateErrorInfo : errorInfoList) {
            e.addErrorInfo(operateErrorInfo);
        }
    }
}
