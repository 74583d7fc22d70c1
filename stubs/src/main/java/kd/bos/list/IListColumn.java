// Stand-in for the platform (kd.bos): a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();
}
