/*
 * What a field tree of an entity shows: the entity, whether entries are read, the kind of
 * expression it serves, whether primary keys are offered, whether base data fields show the fields
 * of the data they refer to, which property class a field must have (null for any) and which
 * entries are left out.
 */
package kd.fi.ai.util;

import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.fi.ai.ExpressionType;

public class EntityFieldTreeOption {
    private MainEntityType entityType;
    private boolean readEntryEntity = true;
    private ExpressionType exprType = ExpressionType.Formula;
    private boolean includeID;
    private boolean readChild = true;
    private Class<?> propClass;
    private Set<String> entryFilter;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public boolean isIncludeID() {
        return includeID;
    }

    public void setIncludeID(boolean includeID) {
        this.includeID = includeID;
    }

    public boolean isReadChild() {
        return readChild;
    }

    public void setReadChild(boolean readChild) {
        this.readChild = readChild;
    }

    public Class<?> getPropClass() {
        return propClass;
    }

    public void setPropClass(Class<?> propClass) {
        this.propClass = propClass;
    }

    public Set<String> getEntryFilter() {
        return entryFilter;
    }

    public void setEntryFilter(Set<String> entryFilter) {
        this.entryFilter = entryFilter;
    }
}
