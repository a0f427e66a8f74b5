package app.core;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** EulaLoader's choice of licence file by locale, and its fallback to English. */
@RunWith(RobolectricTestRunner.class)
public class EulaLoaderTest {

    private static String licenceFor(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        return new EulaLoader().loadEula(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aRegionalFileWinsAndMissingOrUnlistedLocalesFallBackToEnglish() {
        assertTrue(licenceFor("pt-rBR").startsWith("PLACEHOLDER LICENCE TEXT (pt_BR)\n"));
        // "pt" is a listed language, but only the Brazilian file is bundled
        assertTrue(licenceFor("pt-rPT").startsWith("PLACEHOLDER LICENCE TEXT\n"));
        // a language that is not listed at all
        assertTrue(licenceFor("eo").startsWith("PLACEHOLDER LICENCE TEXT\n"));
    }
}
