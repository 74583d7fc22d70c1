// Stand-in for the platform (kd.bos): the common-filter view of a list: its filter columns.
package kd.bos.filter;

import kd.bos.form.container.Container;

public class FilterGridView extends Container {
}
