/*
 * Checks the device identity through its public calls: the signature header from RequestSigner
 * must verify with the Ed25519 key that DeviceKeys publishes, DeviceStore must keep a device
 * across new instances on the same folder until clear is called, and ClientIdentity must build a
 * label and read it back. Each test makes its own keys or temporary folder, so the tests share no
 * state and can run in any order.
 */
package dev.bribeza.bankmod.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The device identity: signing, keeping the device, and its label. */
class IdentityTest {
    @Test
    void signedRequestVerifiesAgainstThePublishedKey() throws Exception {
        DeviceKeys keys = DeviceKeys.generate();
        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        var headers = RequestSigner.headers("dev1", keys, "post", "/v1/mod/link", 1000, "n", body);
        var verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keys.publicKeyBase64()))));
        // The canonical string is rebuilt here with POST in capitals although headers was given
        // post, so the test passes only if the signer upper-cases the method. The public key is
        // decoded with the standard Base64 alphabet but the signature with the URL-safe one,
        // matching how each is encoded.
        verifier.update(RequestSigner.canonical("POST", "/v1/mod/link", 1000, "n", body).getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(headers.get("X-BankMod-Signature"))));
        assertEquals("dev1", headers.get("X-BankMod-Device"));
    }

    @Test
    void deviceSurvivesARestartAndIsForgottenOnClear(@TempDir Path folder) throws Exception {
        DeviceStore store = new DeviceStore(folder);
        assertNull(store.load());
        DeviceKeys keys = DeviceKeys.generate();
        store.save(new DeviceStore.Device("dev1", keys));
        // A second instance on the same folder proves the device was written to disk, not only
        // held in memory.
        DeviceStore again = new DeviceStore(folder);
        assertTrue(again.present());
        assertEquals("dev1", again.load().deviceId());
        assertEquals(keys.publicKeyBase64(), again.load().keys().publicKeyBase64());
        // A device with a null id must be refused with IOException and leave the saved device as
        // it was, which the next line checks.
        assertThrows(java.io.IOException.class, () -> again.save(new DeviceStore.Device(null, keys)));
        assertEquals("dev1", again.load().deviceId());
        again.clear();
        assertFalse(again.present());
        // A fresh instance is used so the clear is seen on disk, not only in the object that was
        // cleared.
        assertNull(new DeviceStore(folder).load());
    }

    @Test
    void labelFallsBackWithoutAGameVersion() {
        // A null game version gives the fallback label whatever the brand and mods, and stored
        // also falls back for null or blank text.
        assertEquals("Client/version unavailable", ClientIdentity.label(null, "fabric ", List.of("a")));
        assertEquals("Client/version unavailable", ClientIdentity.stored(null));
        assertEquals("Client/version unavailable", ClientIdentity.stored(" \n"));
        String label = ClientIdentity.label("26.3", "fabric ", List.of("zeta", "bankmod", "zeta"));
        // The brand's trailing space is trimmed and the mod ids come out sorted with the repeated
        // zeta dropped: zeta, bankmod, zeta becomes bankmod, zeta.
        assertEquals("fabric/26.3 (bankmod, zeta)", label);
        // A well-formed label read back through stored comes out unchanged.
        assertEquals(label, ClientIdentity.stored(label));
    }
}
