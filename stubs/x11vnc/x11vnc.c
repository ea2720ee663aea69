/* Stand-in for x11vnc: see ../../shared/STANDINS.md. */
int main(void) { return 0; }
