/* Stand-in for the host platform: the parameters a list is opened with: the entity it lists and its filters. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showTitle = true;
    private Object[] selectedRows;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private final java.util.List<Object> linkQueryPkIds = new java.util.ArrayList<>();

    private ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private boolean showUsed;
    private boolean isolationOrg = true;

    /** The filter of the list's left tree (group tree). */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    /** Shows one row as selected when the list opens. */
    public void setSelectedRow(Object pk) {
        setSelectedRows(new Object[]{pk});
    }

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public boolean isIsolationOrg() {
        return isolationOrg;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public boolean isShowFilter() {
        return showFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public boolean isShowQuickFilter() {
        return showQuickFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    /** The list shows only the rows with these ids (a linked query). */
    public void addLinkQueryPkId(Object pk) {
        linkQueryPkIds.add(pk);
    }

    public java.util.List<Object> getLinkQueryPkIds() {
        return linkQueryPkIds;
    }

    /** The same ids as a collection. */
    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        LinkQueryPkIdCollection c = new LinkQueryPkIdCollection();
        c.setPkIds(new java.util.ArrayList<>(linkQueryPkIds));
        return c;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection collection) {
        linkQueryPkIds.clear();
        if (collection != null) {
            linkQueryPkIds.addAll(collection.getPkIds());
        }
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    private final java.util.List<Long> useOrgIds = new java.util.ArrayList<>();

    /** The organisations whose data the list shows; empty for the current organisation. */
    public java.util.List<Long> getUseOrgIds() {
        return useOrgIds;
    }
}
