/* Stand-in for the app's rendering engine (libRenderer.so), for running the app on a desktop host. */

const char *rendererVersion(void)
{
    return "1.1";
}
