// Stand-in for the platform (kd.bos): the common-filter container of a list.
package kd.bos.filter;

import kd.bos.form.container.Container;

public class FilterContainer extends Container {
}
