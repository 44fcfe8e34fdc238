// Stand-in for the div library's tab-style type; only the type is used.
package com.yandex.div.internal.widget.tabs;

public class t_2 {
}
