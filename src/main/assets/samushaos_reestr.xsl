<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/data">
<html><head><title>სამუშაოს შესრულების რეესტრი</title>
<style>body{font-family:sans-serif;font-size:12px}table{border-collapse:collapse;width:100%}td,th{border:1px solid #000;padding:2px 4px}.r{text-align:right}</style></head>
<body>
<h2>სამუშაოს შესრულების რეესტრი</h2>
<p>დისტრიბუტორი: <xsl:value-of select="static/distributor"/><br/>პერიოდი: <xsl:value-of select="static/cur_date"/></p>
<table>
<tr><th>№</th><th>პროდუქცია</th><th>გაყიდული</th><th>ბორტზე</th></tr>
<xsl:for-each select="items/item">
<tr><td><xsl:value-of select="iter"/></td><td><xsl:value-of select="product"/></td><td class="r"><xsl:value-of select="out_amount"/></td><td class="r"><xsl:value-of select="bort_amount"/></td></tr>
</xsl:for-each>
</table>
<table style="width:auto;margin-top:8px">
<tr><td>გაყიდვების თანხა</td><td class="r"><xsl:value-of select="static/out_sum"/></td></tr>
<tr><td>მიღებული თანხა</td><td class="r"><xsl:value-of select="static/out_moneyIn_sum"/></td></tr>
<tr><td>კონსიგნაციის თანხა</td><td class="r"><xsl:value-of select="static/consig_sum"/></td></tr>
<tr><td>სხვაობა</td><td class="r"><xsl:value-of select="static/diff_sum"/></td></tr>
</table>
</body></html>
</xsl:template>
</xsl:stylesheet>
