/*
 * Reuses the directory tree grid, loading pmdc_docdirectorytpl records and putting each template
 * in the libno column.
 */
package kd.pmgt.pmdc.business.directory;

/**
 * 资料目录模板树形分录控件：与资料目录树形分录相同，数据来自目录模板，模板本身放在 libno 列。
 */
public class DocDirectoryTPLTreeEntryGrid extends DocDirectoryTreeEntryGrid {

    public DocDirectoryTPLTreeEntryGrid() {
        super("pmdc_docdirectorytpl", "libno");
    }
}
