// One step of the installation: acircuit_install.run() runs them in order.
interface install_task {
    public void run();
}
