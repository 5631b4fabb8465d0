/*
 * Runs GM3000SOF in process: the @BeforeAll method replaces the folder named by GM3000_TOKEN_DIR
 * with a fresh copy of the sample token, then loads both native libraries into the static sof that
 * every test shares. device() lists devices and opens the first one by name under "APP", and
 * encrypt() exports a container's public key and encrypts a message with it. Tests cover login
 * through private-key decryption, an SM4-CBC file round trip, library extraction into
 * java.io.tmpdir, and the failures on a wrong PIN and on decrypting without a successful login.
 */
package com.talbevel.sof;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talbevel.mtoken.GM3000Lib;

/** In-process, on a copy of the sample token in the folder that GM3000_TOKEN_DIR names. */
class GM3000SOFTest {
	private static final Path LIBS = Paths.get("stubs/build/com/talbevel/mtoken/lib/linux").toAbsolutePath();
	/**
	 * getBytes() uses the default charset; only byte equality within one run is checked.
	 */
	private static final byte[] MESSAGE = "数字信封 session key".getBytes();

	private static GM3000SOFLib sof;

	@TempDir
	Path dir;

	@BeforeAll
	static void copyTokenAndLoad() throws Exception {
		// GM3000_TOKEN_DIR must be set, since a null value makes Paths.get throw.
		Path token = Paths.get(System.getenv("GM3000_TOKEN_DIR"));
		Path sample = Paths.get("stubs/token");
		if (Files.exists(token)) {
			try (Stream<Path> files = Files.walk(token)) {
				// Reverse order deletes children before their directory, so each directory is
				// empty when it is deleted.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, token.resolve(sample.relativize(f).toString()));
			}
		}
		sof = GM3000SOF.getInstance(LIBS.resolve("libstd.x64.so").toString());
		assertEquals(GM3000Lib.SAR_OK, sof.SOF_LoadLibrary(LIBS.resolve("libgm3000.1.0.x64.so").toString(), new int[1]));
	}

	private static String first(byte[] names) {
		// The list holds NUL-terminated names, so the first NUL ends the first name; the
		// zero-filled 4096-byte buffers have a NUL unless the library fills them completely.
		int end = 0;
		while (names[end] != 0) end++;
		return new String(names, 0, end);
	}

	private static int device() {
		byte[] names = new byte[4096];
		// The one-element array passes the buffer size in and the length the library reports back
		// out.
		assertEquals(GM3000Lib.SAR_OK, sof.SOF_EnumDevice(names, new int[] { names.length }));
		int[] hDev = new int[1];
		assertEquals(GM3000Lib.SAR_OK, sof.SOF_GetDeviceInstance(first(names), "APP", hDev));
		return hDev[0];
	}

	private static byte[] encrypt(int hDev, String container, byte[] message) throws Exception {
		byte[] pub = new byte[1024];
		int[] pubLen = { pub.length };
		assertEquals(GM3000Lib.SAR_OK, sof.SOF_ExportPubKey(hDev, container, 0, pub, pubLen));
		// The buffer is trimmed to the reported length so X509EncodedKeySpec sees only the encoded
		// key.
		pub = Arrays.copyOf(pub, pubLen[0]);
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pub));
		// A 2048-bit modulus gives a 256-byte RSA block, which fits the 512-byte output buffer.
		assertEquals(2048, key.getModulus().bitLength());

		byte[] sealed = new byte[512];
		int[] sealedLen = { sealed.length };
		assertEquals(GM3000Lib.SAR_OK, sof.SOF_EncryptbyPubKey(GM3000Lib.SGD_RSA, pub, pub.length, message, message.length, sealed, sealedLen));
		return Arrays.copyOf(sealed, sealedLen[0]);
	}

	@Test
	void callerPathFromLoginToDecrypt() throws Exception {
		int hDev = device();
		assertEquals(GM3000Lib.SAR_OK, sof.SOF_Login(hDev, "12345678"));
		byte[] containers = new byte[4096];
		assertEquals(GM3000Lib.SAR_OK, sof.SOF_GetContainerList(hDev, containers));
		String container = first(containers);

		byte[] sealed = encrypt(hDev, container, MESSAGE);
		byte[] plain = new byte[512];
		int[] plainLen = { plain.length };
		assertEquals(GM3000Lib.SAR_OK, sof.SOF_DecryptbyPrvKey(hDev, container, 0, sealed, sealed.length, plain, plainLen));
		assertArrayEquals(MESSAGE, Arrays.copyOf(plain, plainLen[0]));
	}

	@Test
	void sm4CbcFileRoundTrip() throws Exception {
		byte[] data = new byte[5000];
		new Random(3).nextBytes(data);
		Path in = Files.write(dir.resolve("plain.bin"), data);
		Path sealed = dir.resolve("sealed.bin");
		Path back = dir.resolve("back.bin");
		// Key and IV are 16 bytes each, matching SM4's 128-bit key and block size.
		byte[] key = "0123456789abcdef".getBytes();
		byte[] iv = "fedcba9876543210".getBytes();
		assertEquals(GM3000Lib.SAR_OK, sof.SOF_SymEncryptFileSoft(GM3000Lib.SGD_SM4_CBC, key, 16, iv, 16, in.toString(), sealed.toString()));
		assertEquals(GM3000Lib.SAR_OK, sof.SOF_SymDecryptFileSoft(GM3000Lib.SGD_SM4_CBC, key, 16, iv, 16, sealed.toString(), back.toString()));
		// Only the first 5000 bytes are compared, because padding can make the ciphertext longer
		// than the input.
		assertFalse(Arrays.equals(data, Arrays.copyOf(Files.readAllBytes(sealed), data.length)));
		assertArrayEquals(data, Files.readAllBytes(back));
	}

	@Test
	void noPathExtractsBothLibrariesIntoTmpdir() throws Exception {
		// tmpdir is pointed at this test's temp folder for the no-argument constructor and
		// restored in finally so other tests see the original.
		String tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", dir.toString());
		try {
			new GM3000SOF();
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
		for (String lib : new String[] { "libgm3000.1.0.x64.so", "libstd.x64.so" }) {
			assertArrayEquals(Files.readAllBytes(LIBS.resolve(lib)), Files.readAllBytes(dir.resolve(lib)));
		}
	}

	@Test
	void wrongPinAndDecryptBeforeLogin() throws Exception {
		// The wrong PIN is tried on one handle, and decryption is then tried on a fresh handle
		// with no successful login.
		assertEquals(GM3000Lib.SAR_PIN_INCORRECT, sof.SOF_Login(device(), "00000000"));

		int hDev = device();
		byte[] sealed = encrypt(hDev, "CONTAINER", MESSAGE);
		byte[] plain = new byte[512];
		int[] plainLen = { plain.length };
		// The failed decrypt must leave the output buffer all zeros.
		assertNotEquals(GM3000Lib.SAR_OK, sof.SOF_DecryptbyPrvKey(hDev, "CONTAINER", 0, sealed, sealed.length, plain, plainLen));
		assertArrayEquals(new byte[512], plain);
	}
}
