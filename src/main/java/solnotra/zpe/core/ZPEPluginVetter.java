package solnotra.zpe.core;

import java.nio.file.Path;
import java.util.List;

/**
 * Reads the classes of a plugin jar and reports its calls into risky APIs.
 */
public class ZPEPluginVetter {

    public static class VetFinding {
        public String getSeverity() { throw new UnsupportedOperationException("PENDING"); }
        public String getOwner() { throw new UnsupportedOperationException("PENDING"); }
        public String getClassName() { throw new UnsupportedOperationException("PENDING"); }
        public String getMethodName() { throw new UnsupportedOperationException("PENDING"); }
        public String getMessage() { throw new UnsupportedOperationException("PENDING"); }
    }

    public static class VetReport {
        public Path getJarPath() { throw new UnsupportedOperationException("PENDING"); }
        public String getSha256() { throw new UnsupportedOperationException("PENDING"); }
        public String getResult() { throw new UnsupportedOperationException("PENDING"); }
        public List<VetFinding> getFindings() { throw new UnsupportedOperationException("PENDING"); }
    }

    public VetReport vet(Path jar) { throw new UnsupportedOperationException("PENDING"); }
}
