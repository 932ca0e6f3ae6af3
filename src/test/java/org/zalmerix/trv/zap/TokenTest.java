/*
 * Builds a SoftHSM2 token and a small openssl CA in a temporary folder once, then checks the PIN
 * login to the token, the separate checks of Certificat, and the menu actions that need the token.
 * The @BeforeAll step writes the SoftHSM2 config, creates the token, signs test certificates with
 * two self-signed CAs, revokes one, issues a CRL, copies the CA onto the class path and imports
 * two keys into the token. Each external tool goes through run, inside that folder. @BeforeEach
 * then points the CA and CRL properties of Constants at those files before every test.
 */
package org.zalmerix.trv.zap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.zalmerix.trv.zap.Token.Token;
import org.zalmerix.trv.zap.Token.TokenDialog;

/**
 * The certificate login against a SoftHSM2 token, with a CA, certificates and a CRL made here by
 * openssl. The token holds alice's valid certificate under "ac-alice" and another key under
 * "perso", with PIN 1234. The order matters: once the right PIN is typed, the token stays open
 * for the process.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TokenTest {

	private static final String PIN = "1234";
	private static final String TOKEN_DIALOG = "Token ikey_3000";

	private static Path pki;

	@BeforeAll
	static void makeTokenAndCertificates() throws Exception {
		TestDock.start();
		pki = Files.createTempDirectory("zap-pki");
		Files.createDirectories(pki.resolve("tokens"));
		// Overwrites the file named by SOFTHSM2_CONF so that softhsm2-util and the PKCS#11 driver
		// keep their tokens under pki/tokens; the variable must be set for the test JVM, since
		// Path.of throws NullPointerException on null.
		Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + pki.resolve("tokens") + "\n");
		run("softhsm2-util", "--init-token", "--free", "--label", "zap", "--pin", PIN, "--so-pin", "4321");

		Files.writeString(pki.resolve("ca.cnf"), "[ca]\ndefault_ca = ac\n[ac]\ndatabase = index.txt\nnew_certs_dir = .\n"
				+ "certificate = ac.crt\nprivate_key = ac.key\nserial = serial\ncrlnumber = crlnumber\ndefault_md = sha256\n"
				+ "default_days = 30\ndefault_crl_days = 30\npolicy = any\nunique_subject = no\n"
				+ "[any]\ncommonName = supplied\norganizationName = optional\n");
		Files.writeString(pki.resolve("index.txt"), "");
		// openssl ca takes this serial and bumps it, so the four certificates signed below get
		// serials 01 (alice), 02 (expired), 03 (revoked) and 04 (other-org).
		Files.writeString(pki.resolve("serial"), "01\n");
		Files.writeString(pki.resolve("crlnumber"), "01\n");
		// -nodes leaves the CA key unencrypted, so the -batch signing in sign never prompts for a
		// passphrase.
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ac.key", "-out", "ac.crt", "-days", "30", "-subj", "/CN=AC Test/O=Zalmerix");
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "autre.key", "-out", "autre.crt", "-days", "30", "-subj", "/CN=AC Autre/O=Zalmerix");
		sign("alice", "/CN=Alice/O=Zalmerix");
		// The extra arguments set a one-day validity window long past, overriding default_days, so
		// this certificate is already expired when the tests run.
		sign("expired", "/CN=Expired/O=Zalmerix", "-startdate", "20200101000000Z", "-enddate", "20200102000000Z");
		sign("revoked", "/CN=Revoked/O=Zalmerix");
		sign("other-org", "/CN=Other/O=Autre");
		run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "other-ca.key", "-out", "other-ca.csr", "-subj", "/CN=Other CA/O=Zalmerix");
		run("openssl", "x509", "-req", "-in", "other-ca.csr", "-CA", "autre.crt", "-CAkey", "autre.key", "-CAcreateserial", "-out", "other-ca.crt", "-days", "30");
		run("openssl", "ca", "-batch", "-config", "ca.cnf", "-revoke", "revoked.crt");
		// Must come after the revocation: the CRL is built from index.txt as it stands, and only
		// then does it list revoked.crt.
		run("openssl", "ca", "-batch", "-config", "ca.cnf", "-gencrl", "-out", "ac.crl");

		// The CA certificate is read from the class path.
		final Path classes = Path.of(TokenTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// REPLACE_EXISTING lets a rerun overwrite the copy left by a previous run; the file name
		// matches the AC_UTILISATEUR value set before each test.
		Files.copy(pki.resolve("ac.crt"), classes.resolve("ac_test.crt"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

		// keytool imports into the token from a process of its own: a PKCS#11 login holds for the
		// whole process, and the wrong PIN must be refused here.
		Files.writeString(pki.resolve("pkcs11.cfg"), "name=ZAPTest\nlibrary=" + TokenDialog.getDriverName() + "\n");
		importKey("alice", "ac-alice");
		importKey("other-org", "perso");
	}

	@BeforeEach
	void configure() throws Exception {
		TestDock.start();
		final Constants constants = Constants.getInstance();
		constants.setProperty("AC_UTILISATEUR", "ac_test.crt");
		constants.setProperty("CRL_UTILISATEUR_URL", pki.resolve("ac.crl").toUri().toString());
		constants.setProperty("CRL_UTILISATEUR_PLUS_URL", pki.resolve("ac.crl").toUri().toString());
	}

	@Test
	@Order(3)
	void theRightPinListsTheAcCertificatesAndTheValidOnePasses() throws Exception {
		final Token token = new Token(PIN.toCharArray());
		token.start();
		// join waits for the work begun by start, so getCerts and getCert are read only once the
		// login has finished.
		token.join();
		assertEquals(List.of("ac-alice"), token.getCerts());
		assertTrue(new Certificat(token.getCert("ac-alice")).verifyAll());
	}

	@Test
	@Order(1)
	void aWrongPinGivesNoCertificate() throws Exception {
		final Token token = new Token("0000".toCharArray());
		token.start();
		token.join();
		// A refused PIN leaves getCerts null, not an empty list.
		assertNull(token.getCerts());
	}

	@Test
	@Order(4)
	void eachCheckRefusesItsFault() throws Exception {
		assertFalse(new Certificat(certificate("expired")).verifyAll());
		// Set before each check expected to fail with the certificate error message: verifyCA on
		// other-ca here, then verifyCRL on revoked.
		TestDock.answerLater(Messages.getString("error.certificatError"));
		assertFalse(new Certificat(certificate("other-ca")).verifyCA());
		TestDock.answerLater(Messages.getString("error.certificatError"));
		final Certificat revoked = new Certificat(certificate("revoked"));
		// revoked is signed by the test CA, so it passes verifyCA and fails only on the CRL;
		// other-org passes the CRL and fails verifyOID.
		assertTrue(revoked.verifyCA());
		assertFalse(revoked.verifyCRL());
		final Certificat otherOrg = new Certificat(certificate("other-org"));
		assertTrue(otherOrg.verifyCRL());
		assertFalse(otherOrg.verifyOID());
	}

	@Test
	@Order(2)
	void aCertificateApplicationIsLaunchedAfterTheRightPinEvenAfterAWrongOne() throws Exception {
		final int before = TestDock.browsed().size();
		TestDock.leftClick(TestDock.menuItem("Internet", "Signature"));
		typePin("0000");
		// A fixed wait gives a wrongly launched application time to browse before the count is
		// compared.
		Thread.sleep(1000);
		assertEquals(before, TestDock.browsed().size());

		TestDock.leftClick(TestDock.menuItem("Internet", "Signature"));
		typePin(PIN);
		assertEquals("https://www.debian.org/security/", TestDock.nextBrowsed(before));
	}

	@Test
	@Order(5)
	void withTheCertificateAcceptedALoginAndCertificateApplicationAsksTheLoginOnce() throws Exception {
		final int before = TestDock.browsed().size();
		TestDock.leftClick(TestDock.menuItem("Internet", "Intranet"));
		TestDock.logIn("secret");
		assertTrue(TestDock.nextBrowsed(before).startsWith("http://localhost:" + Constants.SERVER_PORT + "/"));
		TestDock.leftClick(TestDock.menuItem("Internet", "Intranet"));
		TestDock.nextBrowsed(before + 1);
	}

	private static void typePin(String pin) throws Exception {
		final JDialog dialog = TestDock.dialog(TOKEN_DIALOG);
		TestDock.find(dialog, JPasswordField.class).get(0).setText(pin);
		TestDock.click(dialog, "Valider");
	}

	private static void sign(String name, String subject, String... dates) throws Exception {
		run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key", "-out", name + ".csr", "-subj", subject);
		// Example: sign("expired", subject, "-startdate", s, "-enddate", e) appends those four
		// arguments after -out expired.crt; -notext writes the certificate as PEM only.
		final List<String> command = new java.util.ArrayList<>(List.of("openssl", "ca", "-batch", "-notext", "-config", "ca.cnf",
				"-in", name + ".csr", "-out", name + ".crt"));
		command.addAll(List.of(dates));
		run(command.toArray(new String[0]));
	}

	private static void importKey(String name, String alias) throws Exception {
		run("openssl", "pkcs12", "-export", "-name", name, "-inkey", name + ".key", "-in", name + ".crt", "-passout", "pass:p", "-out", name + ".p12");
		// Store NONE of type PKCS11 reaches the token through SunPKCS11 and pkcs11.cfg, read
		// relative to pki; the PIN serves as the store password.
		run("keytool", "-importkeystore", "-noprompt", "-srckeystore", name + ".p12", "-srcstoretype", "PKCS12", "-srcstorepass", "p",
				"-srcalias", name, "-destkeystore", "NONE", "-deststoretype", "PKCS11", "-providerclass", "sun.security.pkcs11.SunPKCS11",
				"-providerarg", "pkcs11.cfg", "-deststorepass", PIN, "-destalias", alias);
	}

	private static X509Certificate certificate(String name) throws Exception {
		try (FileInputStream is = new FileInputStream(pki.resolve(name + ".crt").toFile())) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
		}
	}

	private static void run(String... command) throws Exception {
		final Process process = new ProcessBuilder(command).directory(pki.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor, so a tool that writes a lot cannot block on a full
		// pipe; a nonzero exit fails with the command line and its output as message.
		final String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), String.join(" ", command) + "\n" + output);
	}
}
