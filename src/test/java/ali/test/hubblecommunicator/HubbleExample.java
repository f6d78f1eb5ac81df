package ali.test.hubblecommunicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run under Robolectric, its Android host here: it sends the form in
 * hubble.form (name=ali&city=hz) to the Hubble server at hubble.url in each of the three ways.
 * Surefire's default includes leave it out; -Dtest=HubbleExample runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class HubbleExample {

	@Test
	public void sendForm() {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (String field : System.getProperty("hubble.form").split("&")) {
			String[] nameValue = field.split("=", 2);
			form.add(new BasicNameValuePair(nameValue[0], nameValue[1]));
		}
		HubbleCommunicator communicator = new HubbleCommunicator(System.getProperty("hubble.url"), "HubbleExample");
		String[] hubbleResponse = new String[1];
		System.out.println("checkHubbleConnection: " + communicator.checkHubbleConnection());
		System.out.println("sendMessageSync: " + communicator.sendMessageSync(form, hubbleResponse) + ", "
				+ hubbleResponse[0]);
		communicator.sendMessageAsync(form);
		System.out.println("sendMessageAsync + waitForHubbleResponse: "
				+ communicator.waitForHubbleResponse(hubbleResponse) + ", " + hubbleResponse[0]);
	}
}
