// Stands in for the platform: gives loggers that write lines to stderr.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new StderrLog(cls.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message) {
            System.err.println("INFO  " + name + " - " + message);
        }

        @Override
        public void info(String message, Object... args) {
            String text = String.valueOf(message);
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (int i = 0; args != null && i < args.length; i++) {
                int at = text.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(text, from, at).append(args[i]);
                from = at + 2;
            }
            info(sb.append(text.substring(from)).toString());
        }

        @Override
        public void error(String message, Throwable t) {
            System.err.println("ERROR " + name + " - " + message);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }
}
