package com.obmemex.android.uhub.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.model.UserSummaryResponse;
import com.obmemex.android.uhub.model.Version;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network core against the local cloud server: login outcomes, version check, user summary. */
@RunWith(RobolectricTestRunner.class)
public class SpaceServiceTest {

	private LocalCloudServer server;
	private final SpaceService service = SpaceService.getInstance();

	@Before
	public void setUp() {
		server = Cloud.start();
	}

	@After
	public void tearDown() {
		Cloud.stop();
	}

	@Test
	public void loginKeepsTheSessionAndTheUser() throws Exception {
		service.login("alice", "alice123");
		assertNotNull(service.sid);
		assertEquals("alice@mail.example", service.user.email);
	}

	@Test
	public void loginErrorsEachHaveTheirException() throws Exception {
		try {
			service.login("alice", "wrong");
			fail();
		} catch (UsernamePasswordNotCorrectException expected) {
		}
		try {
			service.login("dave", "dave123");
			fail();
		} catch (AccountNotActivatedException expected) {
		}
		try {
			service.login("nobody", "x");
			fail();
		} catch (NotRegisteredException expected) {
		}
	}

	@Test
	public void versionReplyIsParsed() throws Exception {
		server.setClientVersion("9.1.0", "Y", "Y");
		Version v = PullService.readVersionXml(service.sendRequest("https://api.service.example/cloud/xml?act=clientversion&channel=android"));
		assertEquals("9.1.0", v.version);
		assertEquals("Y", v.effective);
		assertEquals("Y", v.forceupgrade);
	}

	@Test
	public void userSummaryCountsTheStoredFiles() throws Exception {
		server.putFile("alice@mail.example", "/SPACE/CLOUD/a.jpg", new byte[1000]);
		server.putFile("alice@mail.example", "/SPACE/CLOUD/b.mp3", new byte[500]);
		service.login("alice", "alice123");
		UserSummaryResponse summary = service.fetchUserSummary();
		assertEquals(1073741824.0, summary.userclass.storagequota, 0);
		assertEquals("1500", summary.user.storageusage);
		assertEquals(1, summary.usermetadata.noofimage);
		assertEquals(1, summary.usermetadata.noofaudio);
	}
}
