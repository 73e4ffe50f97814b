import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * ServerConnection's reading of replies: a body that arrives in parts is put together, and a gift
 * count larger than the gift lists is held to their length.
 */
public class ServerRepliesTest {

	@Test
	public void aGiftReplyInTwoPartsIsReadWholeAndItsCountIsCapped() throws Exception {
		Host.start();
		final ServerSocket server = new ServerSocket(30803, 1, InetAddress.getByName("127.0.0.1"));
		Thread answer = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] request = new byte[18];
					// The whole 18-byte request is read before the answer is sent.
					in.readFully(request);
					// 531: twelve gifts of item 5 from "Ann", the body sent in two writes.
					LittleEndianWriter reply = new LittleEndianWriter();
					reply.writeShort(531);
					reply.writeByte((byte) 0);
					reply.writeByte((byte) 12);
					for (int i = 0; i < 12; i++) {
						reply.writeString("Ann", 12);
						reply.writeInt(5);
					}
					byte[] body = reply.toByteArray();
					OutputStream out = s.getOutputStream();
					// The two-byte little-endian length counts itself. The body is 2 + 1 + 1 + 12
					// × (12 + 4) = 196, so the prefix is 198.
					out.write(new byte[] { (byte) (body.length + 2), (byte) ((body.length + 2) >> 8) });
					out.write(body, 0, 40);
					out.flush();
					// The pause after the first 40 bytes makes the reader get the body in two
					// parts.
					Thread.sleep(300);
					out.write(body, 40, body.length - 40);
					out.flush();
					// The socket stays open so that its close cannot cut short the read.
					Thread.sleep(1000);
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		answer.start();

		// The game's own turn is held off (as while hidden), so this is the only connection.
		Julta.paused = true;
		GameMenu.connecting = true;
		int stock = GameMenu.itemStock[5];
		ServerConnection.connect(30803);
		ServerConnection.sendRequest(530);
		ServerConnection.disconnect();
		GameMenu.connecting = false;
		Julta.paused = false;
		// The join makes sure the answering thread is done before the asserts.
		answer.join();
		server.close();

		// Twelve gifts are sent but only 10 are kept, the length of the gift lists. Each kept gift
		// adds one to item 5's stock.
		assertEquals(10, GameMenu.pendingMessageCount);
		assertEquals("Ann", ServerConnection.giftSenders[9]);
		assertEquals(5, ServerConnection.giftItems[9]);
		assertEquals(stock + 10, GameMenu.itemStock[5]);
	}
}
