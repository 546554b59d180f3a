package com.evrolor.icam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The firmware gates' ordering: upgrade offer, live view after v3.0.0, toolbar from v1.0.2, Wi-Fi change from v1.0.3. */
public class VersionComparatorTest {
	private final VersionComparator versions = new VersionComparator();

	@Test
	public void ordersFirmwareVersions() {
		// Case, the "v" prefix and surrounding spaces are ignored.
		assertEquals(0, versions.compareVersions(" V1.0.2", "v1.0.2 "));
		assertEquals(0, versions.compareVersions("1.0.2", "v1.0.2"));
		// Parts compare as numbers, so 10 is above 9, unlike a text comparison.
		assertTrue(versions.compareVersions("v1.0.10", "v1.0.9") > 0);
		assertTrue(versions.compareVersions("v3.0.1", "v3.0.0") > 0);
		assertTrue(versions.compareVersions("v2.9.99", "v3.0.0") < 0);
		assertTrue(versions.compareVersions("v1.x.2", "v1.0.2") < 0); // a non-numeric part is skipped
		assertTrue(versions.compareVersions("", "v1.0.2") < 0); // no known firmware passes no gate
	}
}
