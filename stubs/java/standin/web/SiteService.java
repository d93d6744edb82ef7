package standin.web;

// Part of the stand-in HTTPS server: the mod's own site and Modrinth's version list.
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** {@code music-site.example/music/version.json} and Modrinth's project versions, from one version number. */
public final class SiteService implements Web.Service {
    /** The newest release; a test may change it. */
    public volatile String version;

    SiteService(Catalogue c) { version = c.siteVersion; }

    @Override
    public Web.Res handle(Web.Req r) {
        if (r.host().equals("music-site.example") && r.path().equals("/music/version.json")) {
            JsonObject o = new JsonObject();
            o.addProperty("version", version);
            return Web.Res.json(o);
        }
        if (r.host().equals("api.modrinth.com") && r.path().equals("/v2/project/lunifymusic/version")) {
            JsonArray a = new JsonArray();
            JsonObject v = new JsonObject();
            v.addProperty("version_type", "release");
            v.addProperty("version_number", version);
            a.add(v);
            return Web.Res.json(a);
        }
        return Web.Res.notFound();
    }
}
