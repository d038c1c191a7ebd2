/*
 * Loads a test i18n configuration for language zz_ZZ through I18NListener and checks that a later
 * resource overrides an earlier one for the same code, that parameters are filled into messages,
 * and that unchanged entries are kept.
 */
package com.altalix.framework.web;

import static org.junit.Assert.assertEquals;

import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.listener.I18NListener;

import org.junit.Test;

/** I18NListener loads the configured language's resources, a later file overriding an earlier one. */
public class I18NTest {

    @Test
    public void laterResourcesOverrideAndParamsAreFormatted() throws Exception {
        // Starts the shared web application so HaitContext is set up first.
        WebApp.server();
        I18NListener listener = new I18NListener();
        listener.setConfig("/../../test/resources/i18n/test-i18n.xml");
        listener.setLanguage("zz_ZZ");
        try {
            // The listener does not need a servlet event here, so null is passed.
            listener.contextInitialized(null);
            assertEquals("second x", HaitContext.getMessageByCode(1, "x"));
            assertEquals("kept", HaitContext.getI18N("2"));
        } finally {
            // A default listener reloads the normal resources so later tests do not see the test
            // language.
            new I18NListener().contextInitialized(null);
        }
    }
}
