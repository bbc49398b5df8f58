/*
 * Holds the RenderLib build settings with conventions: embedded dependency mode, update
 * notifications on, and automatic skill updates on, while the version has no default. UI-testing
 * options live in a nested UiTesting object that Gradle creates through the ObjectFactory, so its
 * abstract properties and its injected getObjects service are generated. Build scripts reach that
 * object with getUiTesting() or a uiTesting { } block, which runs the action on the same single
 * instance.
 */
package com.lannonia.gradle;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;

public abstract class RenderLibExtension {
    private final UiTesting uiTesting;

    @Inject
    public RenderLibExtension(ObjectFactory objects) {
        getDependencyMode().convention(RenderLibDependencyMode.EMBEDDED);
        getUpdateNotifications().convention(true);
        getAutomaticSkillUpdates().convention(true);
        // The instance must come from objects.newInstance, because UiTesting's injected getObjects
        // getter has a throwing body that only Gradle's generated subclass replaces.
        this.uiTesting = objects.newInstance(UiTesting.class);
    }

    public abstract Property<String> getVersion();

    public abstract Property<RenderLibDependencyMode> getDependencyMode();

    public abstract Property<Boolean> getUpdateNotifications();

    public abstract Property<Boolean> getAutomaticSkillUpdates();

    public UiTesting getUiTesting() {
        return uiTesting;
    }

    /**
     * Applies the action directly to the shared instance, so repeated blocks add to or override
     * the same settings.
     */
    public void uiTesting(Action<? super UiTesting> action) {
        action.execute(uiTesting);
    }

    /**
     * Mixes abstract managed properties, whose defaults are set in the constructor, with
     * properties that are built on first access through the injected ObjectFactory.
     */
    public abstract static class UiTesting {
        private Property<Integer> videoFps;
        private Property<Integer> videoMaxFrames;
        private Property<String> ffmpegExecutable;
        private Property<Integer> startupTimeoutSeconds;
        private Property<Integer> readbackTimeoutSeconds;
        private Property<Integer> clientTimeoutSeconds;
        private org.gradle.api.file.RegularFileProperty scenarioContractFile;

        @Inject
        public UiTesting() {
            getViewportWidth().convention(1280);
            getViewportHeight().convention(720);
            getGuiScale().convention(2);
            getLocale().convention("en_us");
            getBackground().convention("#FF07101D");
            getSettleFrames().convention(6);
            // Insets are kept in the order left, top, right, bottom, which is the parameter order
            // of crop().
            getCropInsets().convention(java.util.List.of(0, 0, 0, 0));
            getTransparentHud().convention(false);
            // Providers default to an empty list, so reading them with no registrations gives an
            // empty list rather than a missing value.
            getProviders().convention(java.util.List.of());
        }

        @Inject protected ObjectFactory getObjects() {
            // Gradle overrides this injected getter, so the exception only happens if the class is
            // built without the ObjectFactory.
            throw new UnsupportedOperationException("Construct UI testing configuration through Gradle's ObjectFactory.");
        }

        public abstract Property<Integer> getViewportWidth();
        public abstract Property<Integer> getViewportHeight();
        public abstract Property<Integer> getGuiScale();
        public abstract Property<String> getLocale();
        public abstract Property<String> getBackground();
        public abstract Property<Integer> getSettleFrames();
        /**
         * Unlike its neighbours, animation time has no convention and stays absent unless a build
         * sets it.
         */
        public abstract Property<Double> getAnimationTimeSeconds();
        public abstract ListProperty<Integer> getCropInsets();
        public abstract Property<Boolean> getTransparentHud();
        public Property<Integer> getVideoFps() {
            // The property is created and given its default on the first call; later calls return
            // that same instance, so values set through one call are seen by the next.
            if (videoFps == null) videoFps = getObjects().property(Integer.class).convention(30);
            return videoFps;
        }
        public Property<Integer> getVideoMaxFrames() {
            if (videoMaxFrames == null) videoMaxFrames = getObjects().property(Integer.class).convention(300);
            return videoMaxFrames;
        }
        public Property<String> getFfmpegExecutable() {
            // The default is the bare command name "ffmpeg", not a path.
            if (ffmpegExecutable == null) ffmpegExecutable = getObjects().property(String.class).convention("ffmpeg");
            return ffmpegExecutable;
        }
        public Property<Integer> getStartupTimeoutSeconds() {
            if (startupTimeoutSeconds == null)
                startupTimeoutSeconds = getObjects().property(Integer.class).convention(120);
            return startupTimeoutSeconds;
        }
        public Property<Integer> getReadbackTimeoutSeconds() {
            if (readbackTimeoutSeconds == null)
                readbackTimeoutSeconds = getObjects().property(Integer.class).convention(30);
            return readbackTimeoutSeconds;
        }
        public Property<Integer> getClientTimeoutSeconds() {
            if (clientTimeoutSeconds == null)
                clientTimeoutSeconds = getObjects().property(Integer.class).convention(1800);
            return clientTimeoutSeconds;
        }
        public org.gradle.api.file.RegularFileProperty getScenarioContractFile() {
            // No convention, so the contract file stays absent unless a build sets it.
            if (scenarioContractFile == null) scenarioContractFile = getObjects().fileProperty();
            return scenarioContractFile;
        }
        public abstract ListProperty<String> getProviders();

        /**
         * Appends one fully qualified class name per call, so several calls register several
         * providers in call order.
         */
        public void provider(String className) { getProviders().add(className); }
        public void viewport(int width, int height) { getViewportWidth().set(width); getViewportHeight().set(height); }
        /**
         * Replaces all four insets at once; for example crop(0, 40, 0, 0) trims only the top edge.
         */
        public void crop(int left, int top, int right, int bottom) {
            getCropInsets().set(java.util.List.of(left, top, right, bottom));
        }
    }
}
