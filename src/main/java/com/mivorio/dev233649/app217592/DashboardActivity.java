package com.mivorio.dev233649.app217592;

/**
 * Base of the dashboards, the screens that list the app's other screens.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
