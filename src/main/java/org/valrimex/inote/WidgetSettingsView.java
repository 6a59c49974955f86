/*
 * Widget configuration screen that reuses SettingsView unchanged, with no added members.
 */
package org.valrimex.inote;

public class WidgetSettingsView extends SettingsView {
}
