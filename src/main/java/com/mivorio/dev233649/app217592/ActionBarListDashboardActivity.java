/*
 * Abstract DashboardActivity base that also handles list item clicks; adds no members.
 */
package com.mivorio.dev233649.app217592;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
