/*
 * Runs Console as a child JVM, with run() setting GM3000_TOKEN_DIR and returning its merged stdout
 * and stderr. input() writes seeded random bytes to a file, and token() copies the sample token
 * tree into the per-test temp directory, so each test works on its own token copy. The certificate
 * test reads the sealed file as tag/length/value records: one tag-6 block per recipient holding a
 * certificate (tag 1) and a wrapped key (tag 2), then the tag-4 ciphertext and a CRC32 long. The
 * other tests check round trips through the token and the text the process prints when it fails.
 */
package com.talbevel.mtoken;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts Console as the README does, as a separate java process. */
class ConsoleTest {
	private static final String CLASSPATH = String.join(File.pathSeparator, "target/classes", "target/lib/*", "stubs/build");
	private static final Path CERTS = Paths.get("src/test/resources/certs");

	@TempDir
	Path dir;

	private String run(Path token, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp", CLASSPATH, "com.talbevel.mtoken.Console"));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// A null token becomes an empty value instead of leaving the variable the parent process
		// may have set.
		pb.environment().put("GM3000_TOKEN_DIR", token == null ? "" : token.toString());
		Process p = pb.start();
		// All output is read before waitFor so the child never blocks on a full pipe; the exit
		// code is ignored and tests judge only by output and files.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	private Path input() throws IOException {
		byte[] data = new byte[5000];
		// Seed 7 makes every run write the same 5000 bytes.
		new Random(7).nextBytes(data);
		return Files.write(dir.resolve("plain.bin"), data);
	}

	private Path token() throws IOException {
		Path token = dir.resolve("token");
		// Files.walk visits a directory before its contents, so Files.copy creates each directory,
		// empty, before the files inside it; the root relativizes to "" and becomes the token
		// folder itself.
		try (Stream<Path> files = Files.walk(Paths.get("stubs/token"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, token.resolve(Paths.get("stubs/token").relativize(f).toString()));
			}
		}
		return token;
	}

	/**
	 * A record is one tag byte, a 4-byte big-endian length and that many value bytes, and a tag
	 * mismatch fails the test; for example the tag-4 record for the 5000-byte input has length
	 * 5008.
	 */
	private static byte[] read(DataInputStream in, int tag) throws IOException {
		assertEquals(tag, in.read());
		byte[] value = new byte[in.readInt()];
		in.readFully(value);
		return value;
	}

	@Test
	void helpAndMissingInputPrintUsage() throws Exception {
		// Both a help request and a run with no input must print the whole option list.
		for (String out : new String[] { run(null, "--help"), run(null, "--pin", "12345678") }) {
			for (String option : new String[] { "--function,-f", "--pin,-p", "--certs,-c", "--input,-in", "--output,-out" }) {
				assertTrue(out.contains(option), out);
			}
		}
	}

	@Test
	void certsSealsAnEnvelopeForEveryCertificate() throws Exception {
		Path in = input();
		Path sealed = dir.resolve("sealed.dat");
		run(null, "--certs", CERTS.toString(), "-in", in.toString(), "-out", sealed.toString());

		byte[] envelope = Files.readAllBytes(sealed);
		DataInputStream env = new DataInputStream(new ByteArrayInputStream(envelope));
		List<String> names = new ArrayList<>();
		byte[] sessionKey = null;
		// Exactly two recipient blocks are read, one per certificate in CERTS; their order is not
		// assumed, so names are sorted before the check.
		for (int i = 0; i < 2; i++) {
			DataInputStream block = new DataInputStream(new ByteArrayInputStream(read(env, 6)));
			byte[] cert = read(block, 1);
			byte[] wrapped = read(block, 2);
			String name = null;
			for (String n : new String[] { "alice", "bob" }) {
				// The recipient is found by comparing the embedded certificate byte for byte with
				// each file in CERTS.
				if (Arrays.equals(cert, Files.readAllBytes(CERTS.resolve(n + ".cer")))) name = n;
			}
			names.add(name);
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
					Files.readAllBytes(Paths.get("src/test/resources/keys", name + ".pk8"))));
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, key);
			byte[] unwrapped = rsa.doFinal(wrapped);
			// Every recipient must unwrap the same session key.
			if (sessionKey != null) assertArrayEquals(sessionKey, unwrapped);
			sessionKey = unwrapped;
		}
		names.sort(null);
		assertEquals(Arrays.asList("alice", "bob"), names);

		byte[] data = read(env, 4);
		CRC32 crc = new CRC32();
		crc.update(data);
		// The CRC32 covers the ciphertext bytes, and end-of-stream must follow the 8-byte value.
		assertEquals(crc.getValue(), env.readLong());
		assertEquals(-1, env.read());

		// PKCS5 padding always adds 1 to 8 bytes, so the 5000-byte input becomes 5008 bytes of
		// ciphertext.
		Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "DESede"));
		assertArrayEquals(Files.readAllBytes(in), des.doFinal(data));
	}

	@Test
	void rsaEncryptThenRsaDecryptOnTheToken() throws Exception {
		Path token = token();
		Path in = input();
		Path sealed = dir.resolve("sealed.dat");
		Path back = dir.resolve("back.bin");
		run(token, "-f", "RSAEncrypt", "-p", "12345678", "-in", in.toString(), "-out", sealed.toString());
		run(token, "-f", "RSADecrypt", "-p", "12345678", "-in", sealed.toString(), "-out", back.toString());
		assertFalse(Arrays.equals(Files.readAllBytes(in), Files.readAllBytes(sealed)));
		assertArrayEquals(Files.readAllBytes(in), Files.readAllBytes(back));
	}

	@Test
	void envelopeSealedWithCertsOpensOnTheToken() throws Exception {
		Path token = token();
		Path certs = Files.createDirectory(dir.resolve("certs"));
		// The token's own enc.cer is added as a recipient, so an envelope sealed without the token
		// can be opened on it.
		Files.copy(token.resolve("GM3000/APP/CONTAINER/enc.cer"), certs.resolve("token.cer"));
		Files.copy(CERTS.resolve("bob.cer"), certs.resolve("bob.cer"));
		Path in = input();
		Path sealed = dir.resolve("sealed.dat");
		Path back = dir.resolve("back.bin");
		run(null, "--certs", certs.toString(), "-in", in.toString(), "-out", sealed.toString());
		run(token, "-f", "RSADecrypt", "-p", "12345678", "-in", sealed.toString(), "-out", back.toString());
		assertArrayEquals(Files.readAllBytes(in), Files.readAllBytes(back));
	}

	@Test
	void tokenErrorPaths() throws Exception {
		Path token = token();
		Path in = input();
		Path sealed = dir.resolve("sealed.dat");
		String out = dir.resolve("out.bin").toString();

		// The regex keeps the digits after the colon of the first wrong-PIN message, and the
		// second run must report one fewer, which needs the token copy to keep its count between
		// processes.
		String first = run(token, "-f", "RSADecrypt", "-p", "00000000", "-in", in.toString(), "-out", out);
		String second = run(token, "-f", "RSADecrypt", "-p", "00000000", "-in", in.toString(), "-out", out);
		int left = Integer.parseInt(first.replaceAll("(?s).*验证密码失败，剩余次数:(\\d+).*", "$1"));
		assertTrue(second.contains("验证密码失败，剩余次数:" + (left - 1)), second);

		// This envelope is sealed only for the certificates in CERTS, and decrypting it on the
		// token must print the expected failure text.
		run(null, "--certs", CERTS.toString(), "-in", in.toString(), "-out", sealed.toString());
		assertTrue(run(token, "-f", "RSADecrypt", "-p", "12345678", "-in", sealed.toString(), "-out", out)
				.contains("读取文件内容失败"));

		// An empty folder as the token directory must print the no-device message.
		Path empty = Files.createDirectory(dir.resolve("empty"));
		assertTrue(run(empty, "-f", "RSADecrypt", "-p", "12345678", "-in", sealed.toString(), "-out", out)
				.contains("未发现设备"));
	}
}
