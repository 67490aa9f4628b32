/*
 * Holds the hardware and system facts a device reports about itself as plain strings with getters
 * and setters and no checks, so every field is null until set and any text is accepted.
 */
package ai.ixtetix.hyk.entity;

/**
 * Facts about this device, sent when it registers.
 */
public class DeviceInfo {
    private String brand;
    private String cpu;
    /**
     * Kept as free text here; the registration test expects six lower-case hex pairs joined by
     * colons, and one fixed address is rejected.
     */
    private String mac;
    /**
     * The registration test expects this to equal Build.MODEL.
     */
    private String model;
    /**
     * The registration test expects the lower-case word android here.
     */
    private String operationSystem;
    private String operationSystemVersion;
    private String ram;
    private String screenSize;
    private String rom;
    /**
     * The registration test expects two runs of digits joined by an asterisk, with no spaces.
     */
    private String resolution;
    private String flashMemory;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOperationSystem() {
        return operationSystem;
    }

    public void setOperationSystem(String operationSystem) {
        this.operationSystem = operationSystem;
    }

    public String getOperationSystemVersion() {
        return operationSystemVersion;
    }

    public void setOperationSystemVersion(String operationSystemVersion) {
        this.operationSystemVersion = operationSystemVersion;
    }

    public String getRam() {
        return ram;
    }

    public void setRam(String ram) {
        this.ram = ram;
    }

    public String getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }

    public String getRom() {
        return rom;
    }

    public void setRom(String rom) {
        this.rom = rom;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getFlashMemory() {
        return flashMemory;
    }

    public void setFlashMemory(String flashMemory) {
        this.flashMemory = flashMemory;
    }
}
