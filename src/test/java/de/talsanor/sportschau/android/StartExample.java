package de.talsanor.sportschau.android;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The program's start under Robolectric (README: the start command). Each part does one host's share that can't run on
 * the JVM (React Native's JS runtime) and prints what the app's code answers.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ReactNativeExample.class, CordovaExample.class, WidgetExample.class, PlayerExample.class, CastExample.class,
        PlayerServicesExample.class, ArdplayerViewExample.class, ComposeExample.class})
public class StartExample {
}
