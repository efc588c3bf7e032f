/*
 * Narrows project status choices in fuzzy-search lookups on the bd_project form to statuses of the
 * form's project kind plus the generic ones stored with kind 0. The kind comes from a field whose
 * base entity is bd_projectkind. If the form has no such field, it comes from the group of a
 * project loaded through a bd_project field. When no kind is found, only kind 0 statuses remain,
 * and forms of the bos app are not filtered.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Map;

import kd.bos.base.IBasedataController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *
 * 项目状态根据项目分类过滤数据
 */
public class ProjectStatusBasedataController implements IBasedataController {
    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        // Only a basedata edit control gives access to the view and model of the current form.
        if (!(event.getSource() instanceof BasedataEdit)) {
            return;
        }

        // Only fuzzy searches are filtered; every other source returns without adding a filter.
        if (!event.getSourceEnum().equals(BasedataControllerSourceEnum.FUZZY)) {
            return;
        }

        BasedataEdit basedataEdit = (BasedataEdit) event.getSource();
        IFormView view = basedataEdit.getView();
        if (view == null) {
            return;
        }
        IDataModel model = view.getModel();
        if (model == null) {
            return;
        }
        DynamicObject dataEntity = model.getDataEntity();
        MainEntityType dataEntityType = model.getDataEntityType();
        // 只处理项目单据
        if (!"bd_project".equals(dataEntityType.getName())) {
            return;
        }

        String appId = dataEntityType.getAppId();
        // 所属应用为系统服务时不过滤
        if ("bos".equals(appId)) {
            return;
        }

        Map<String, IDataEntityProperty> propertyMap = dataEntityType.getAllFields();
        // Set once any kind filter is added, and decides whether the kind 0 fallback is still
        // needed.
        boolean addProjectKindFilter = false;

        // 先尝试查找现有的项目分类字段
        String projectKindKey = findBasedataFieldKey(propertyMap, "bd_projectkind");
        // If a kind field exists but is empty, the project fields are not consulted and the
        // fallback below applies.
        if (projectKindKey != null) {
            DynamicObject projectKind = dataEntity.getDynamicObject(projectKindKey);
            if (projectKind != null) {
                event.addQFilter(new QFilter("projectkind", "=", projectKind.getPkValue())
                        .or("projectkind", "=", 0L));
                addProjectKindFilter = true;
            }
        } else {
            // 如果没有找到项目分类字段，则尝试从项目字段推断
            for (Map.Entry<String, IDataEntityProperty> propertyEntry : propertyMap.entrySet()) {
                if (!(propertyEntry.getValue() instanceof BasedataProp)) {
                    continue;
                }
                String baseEntityId = ((BasedataProp) propertyEntry.getValue()).getBaseEntityId();
                if (!StringUtils.equals(baseEntityId, "bd_project")) {
                    continue;
                }
                DynamicObject project = dataEntity.getDynamicObject(propertyEntry.getKey()); // 项目字段
                if (project == null) {
                    continue;
                }

                // 加载项目实体并获取项目分类
                DynamicObject bdProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(),
                        "bd_project");
                if (bdProject != null) {
                    DynamicObject group = bdProject.getDynamicObject("group"); // 项目分类字段
                    if (group != null) {
                        // 项目分类不为空则过滤出该分类及通用的项目状态
                        event.addQFilter(new QFilter("projectkind", "=", group.getPkValue())
                                .or("projectkind", "=", 0L));
                        addProjectKindFilter = true;
                    }
                }
            }
        }
        // 如果上述逻辑都未添加过滤，则只过滤出不属于分类的项目状态
        if (!addProjectKindFilter) {
            event.addQFilter(new QFilter("projectkind", "=", 0L));
        }
    }

    /**
     * 在属性映射中查找指定基础数据类型的字段Key
     * @param propertyMap 属性映射表
     * @param targetEntityId 目标基础数据类型ID
     * @return 字段Key，如果未找到则返回null
     */
    private String findBasedataFieldKey(Map<String, IDataEntityProperty> propertyMap, String targetEntityId) {
        // Properties that are not basedata fields are skipped. When several fields match, the
        // map's iteration order decides which key is returned.
        for (Map.Entry<String, IDataEntityProperty> entry : propertyMap.entrySet()) {
            if (entry.getValue() instanceof BasedataProp) {
                String baseEntityId = ((BasedataProp) entry.getValue()).getBaseEntityId();
                if (StringUtils.equals(baseEntityId, targetEntityId)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
