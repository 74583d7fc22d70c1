package kd.pmgt.pmdc.business.directory;

import kd.bos.form.control.TreeEntryGrid;

/**
 * 资料目录树形分录控件
 */
public class DocDirectoryTreeEntryGrid extends TreeEntryGrid {
}
