/*
 * Works out where the map screen's toolbar, map band and side panel sit for a given GUI size, and
 * derives toolbar slots, marker size and scale-bar length. of() picks the margin and button
 * height, places the map between equal bands at top and bottom, and chooses between a right-hand
 * panel and a bottom sheet. The instance methods only read the stored fields.
 */
package org.zenmerio.rvp.client.screen;

record RVP_TacticalLayout(int margin, int buttonHeight, int mapTop, int mapBottom, int mapRight, int tabWidth, int sideLeft, int sideRight, int sideTop, int sideBottom) {
   static RVP_TacticalLayout of(int guiWidth, int guiHeight, boolean sidePanel, boolean scopeEnabled, int weaponTabNeed) {
      // For 854 by 480: margin is 480/52 = 9 and button height is 480/21 = 22, so mapTop is 40 and
      // mapBottom is 440.
      int margin = Math.max(4, Math.min(14, Math.min(guiWidth, guiHeight) / 52));
      int buttonHeight = Math.max(19, Math.min(32, guiHeight / 21));
      int mapTop = margin * 2 + buttonHeight;
      int mapBottom = guiHeight - mapTop;
      int mapRight = guiWidth - margin;
      // Narrow screens show the panel as a sheet along the bottom
      boolean bottomSheet = guiWidth <= 470 && !scopeEnabled;
      int sidePanelWidth = bottomSheet ? guiWidth - margin * 2 : Math.min(330, Math.max(145, guiWidth * 31 / 100));
      // Scope mode takes the full map height, and the sheet takes 54% of it up to 128. Otherwise
      // the panel is six button heights plus 38, e.g. 170 tall and 264 wide for 854 by 480.
      int sidePanelHeight = scopeEnabled ? mapBottom - mapTop : (bottomSheet ? Math.min(128, (mapBottom - mapTop) * 54 / 100) : Math.min(mapBottom - mapTop, buttonHeight * 6 + 38));
      int sideTop = bottomSheet ? mapBottom - sidePanelHeight : mapTop;
      // Tabs widen to weaponTabNeed plus 14 when that is more than the size-based width.
      int tabWidth = Math.max(Math.max(54, Math.min(92, guiWidth / 11)), weaponTabNeed + 14);
      return new RVP_TacticalLayout(
         margin, buttonHeight, mapTop, mapBottom, guiWidth,
         tabWidth,
         sidePanel ? mapRight - sidePanelWidth : mapRight, mapRight, sideTop, sideTop + sidePanelHeight
      );
   }

   int titleRight() {
      return this.margin + this.tabWidth;
   }

   int weaponTabX() {
      return this.titleRight() + 2;
   }

   int fireX() {
      return this.weaponTabX() + this.tabWidth + 3;
   }

   int fireWidth() {
      return this.buttonHeight * 2;
   }

   static int trackedMarkerSize(int guiWidth, int guiHeight) {
      // Uses 5% of the shorter side, clamped to 20 through 60; a height of 480 gives 24.
      return Math.max(20, Math.min(60, Math.round((float)Math.min(guiWidth, guiHeight) * 0.05F)));
   }

   // Largest 1, 2 or 5 times a power of ten that fits in the given pixels
   static double rulerMeters(double metersPerPixel, int pixels) {
      double maxMeters = metersPerPixel * pixels;
      // Example: 0.5 m per pixel over 150 pixels is 75 m, so magnitude is 10, normalized is 7.5
      // and the result is 50. A zero span returns 0, because the NaN ratio falls through to 1
      // times a zero magnitude.
      double magnitude = Math.pow(10.0D, Math.floor(Math.log10(maxMeters)));
      double normalized = maxMeters / magnitude;
      int nice = normalized >= 5.0D ? 5 : (normalized >= 2.0D ? 2 : 1);
      return nice * magnitude;
   }

   boolean overDrawer(double mouseX, double mouseY) {
      return mouseX >= this.sideLeft && mouseX < this.sideRight && mouseY >= this.sideTop && mouseY < this.sideBottom;
   }
}
